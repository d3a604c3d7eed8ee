/*
 * Builds, for one application type, a map from each reachable build to the patch chosen to reach
 * it, starting from local items that pass the checker. The constructor filters local items and
 * patches by type and by PatchInstaller.checker. It then repeatedly takes the remaining patch with
 * the lowest accumulated size that starts from an already costed build, so patch size acts as the
 * edge weight. resolve later walks back from the requested build through patchesByTarget until it
 * reaches a local item.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * The patch graph for one application type: its valid local items and its valid patches.
 * Every local item is a starting point with cost zero; for every reachable build the
 * cheapest incoming patch is kept.
 */
internal class ApplicationPatchGraph(
    applicationType: String,
    localItems: List<Context>,
    patches: List<Plugin>,
) {
    companion object {
        /**
         * Built once when the companion is initialized; the trace message reads entries by index.
         */
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: two packed segments, each decoded with its own key.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(7)
            unpack("", 14, 55, result)
            unpack("", 15, 71, result)
            return result.toTypedArray()
        }

        /**
         * Reads length-prefixed pieces: the first length is passed in, and each later length is
         * the code of the character right after the previous piece. With firstLength 3, characters
         * 0 to 2 form the first piece, character 3 holds the next length, and the next piece
         * starts at 4. Pieces are appended in order, so a table index follows the position in
         * data.
         */
        private fun unpack(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into.add(decode(key, prepare(data.substring(pos, pos + length))))
                pos += length
                if (pos >= data.length) {
                    return
                }
                length = data[pos].code
            }
        }

        /**
         * Only single-character pieces get this extra XOR before the shared decoding; longer
         * pieces pass through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        /**
         * The mask depends on index mod 7, so it repeats every seven characters: index 0 and index
         * 7 both use key xor 102. Interning makes equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 102
                    1 -> 20
                    2 -> 5
                    3 -> 52
                    4 -> 93
                    5 -> 10
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Keyed by build number, so a later item with the same build number replaces an earlier one.
     */
    private val localItems: MutableMap<String, Context> = LinkedHashMap()
    /**
     * Target build to the patch that set its recorded cost; lookupChain checks localItems first,
     * so entries for local builds are never followed.
     */
    private val patchesByTarget: MutableMap<String, Plugin> = LinkedHashMap()

    init {
        val candidates = ArrayList<Plugin>()
        for (item in localItems) {
            if (applicationType == item.applicationType && PatchInstaller.checker.tryInstall(item)) {
                this.localItems.put(item.buildNumber, item)
            }
        }
        // With no local item there is no starting point, so patches are never checked and
        // patchesByTarget stays empty; resolve then returns null.
        if (this.localItems.isNotEmpty()) {
            for (patch in patches) {
                if (applicationType == patch.applicationType && PatchInstaller.checker.tryVerify(patch)) {
                    candidates.add(patch)
                }
            }
            // Every local item is a starting point with cost zero.
            val costs = LinkedHashMap<String, Long>()
            for (item in this.localItems.values) {
                costs.put(item.buildNumber, 0)
            }
            var elapsed = 0L
            // Each round removes one candidate, so there are at most as many rounds as candidates;
            // the loop stops earlier once no remaining patch starts from a costed build.
            while (true) {
                val startTime = System.currentTimeMillis()
                val patch = pollCheapestPatch(costs, candidates)
                if (patch == null) {
                    break
                }
                val from = patch.fromBuild
                elapsed += System.currentTimeMillis() - startTime
                val fromCost =
                    costs.get(from)
                        ?: throw NullPointerException()
                val to = patch.toBuild
                // Example: local A costs 0, patch A→B of size 30 gives B 30, patch B→C of size 20
                // gives C 50, and a direct A→C of size 60 is then skipped because 50 ≤ 60.
                val cost = fromCost + patch.size
                if (costs.containsKey(to)) {
                    val knownCost =
                        costs.get(to)
                            ?: throw NullPointerException()
                    // On equal cost the patch recorded first is kept.
                    if (knownCost <= cost) {
                        continue
                    }
                }
                costs.put(to, cost)
                // Cost and patch are updated together so the chosen patch always matches the
                // recorded cost.
                patchesByTarget.put(to, patch)
            }
            // The logged key set holds the local builds plus every build reached by a patch.
            Logger.trace(
                StringBuilder().append(strings[6]).append(applicationType).append(strings[0]).append(this.localItems.size).append(strings[1]).append(costs.keys).toString(),
            )
        }
    }

    // Removes and returns the patch that is cheapest to reach from an already known build.
    private fun pollCheapestPatch(
        costs: Map<String, Long>,
        candidates: MutableList<Plugin>,
    ): Plugin? {
        var cheapest: Plugin? = null
        // The starting value is never compared: while cheapest is null the first costed candidate
        // is taken.
        var cheapestCost = 0L
        for (candidate in candidates) {
            val fromCost = costs.get(candidate.fromBuild)
            if (fromCost != null) {
                val cost = fromCost + candidate.size
                // The strict comparison means that on ties the earliest candidate in list order
                // wins.
                if (cheapest == null || cost < cheapestCost) {
                    cheapestCost = cost
                    cheapest = candidate
                }
            }
        }
        if (cheapest == null) {
            return null
        }
        // Removing the chosen patch means no patch is polled twice.
        candidates.remove(cheapest)
        return cheapest
    }

    fun resolve(app: App): ItemBundle? {
        val bundle = lookupChain(app)
        // A bundle whose chain totals 400 against an app size of 500 is returned; a total of 500
        // or more gives null.
        return if (bundle != null && bundle.totalSize() < app.size) bundle else null
    }

    // Walks back from the requested build through the chosen patches until a local item is reached.
    private fun lookupChain(app: App): ItemBundle? {
        val chain = ArrayList<Plugin>()
        var build = app.channel
        while (true) {
            // A local build is checked before any patch, so the walk stops at the first local
            // build it meets.
            val item: Context? = localItems.get(build)
            if (item != null) {
                return ItemBundle(item, chain)
            }
            val patch = patchesByTarget.get(build)
                ?: return null
            // Prepending leaves the chain ordered from the local item forward to the requested
            // build.
            chain.add(0, patch)
            build = patch.fromBuild
        }
    }
}
