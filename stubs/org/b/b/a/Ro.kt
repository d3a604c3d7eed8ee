// Stand-in for the obfuscated BouncyCastle name in `org.b.b.a` (org.bouncycastle.cert.jcajce): Ro = JcaCertStoreBuilder.
// bcpkix 1.87 does the work; its obfuscated members are in com/jetbrains/toolbox/BouncyCastleMembers.kt.
package org.b.b.a

typealias Ro = org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
