// Stand-in for the obfuscated BouncyCastle name in `org.b.g` (org.bouncycastle.operator): S0 = DigestCalculatorProvider.
// bcpkix 1.87 does the work.
package org.b.g

typealias S0 = org.bouncycastle.operator.DigestCalculatorProvider
