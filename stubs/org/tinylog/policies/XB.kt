// Stand-in for the obfuscated tinylog name `org.tinylog.policies.XB` (size-based rollover policy).
// tinylog-impl's SizePolicy does the work.
package org.tinylog.policies

typealias XB = SizePolicy
