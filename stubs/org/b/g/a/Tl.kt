// Stand-in for the obfuscated BouncyCastle name in `org.b.g.a` (org.bouncycastle.operator.bc):
// Tl = BcDigestCalculatorProvider. bcpkix 1.87 does the work.
package org.b.g.a

typealias Tl = org.bouncycastle.operator.bc.BcDigestCalculatorProvider
