// Stand-ins for the obfuscated BouncyCastle names in `org.b.c.a` (org.bouncycastle.cms.jcajce):
// RK = JcaSignerInfoVerifierBuilder, Rw = JcaX509CertSelectorConverter. bcpkix 1.87 does the work; their obfuscated
// members are in com/jetbrains/toolbox/BouncyCastleMembers.kt.
package org.b.c.a

typealias RK = org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder

typealias Rw = org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
