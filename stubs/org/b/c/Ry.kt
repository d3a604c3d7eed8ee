// Stand-in for the obfuscated BouncyCastle name in `org.b.c` (org.bouncycastle.cms): Ry = CMSSignedDataParser.
// bcpkix 1.87 does the work; its obfuscated members are in com/jetbrains/toolbox/BouncyCastleMembers.kt.
package org.b.c

typealias Ry = org.bouncycastle.cms.CMSSignedDataParser
