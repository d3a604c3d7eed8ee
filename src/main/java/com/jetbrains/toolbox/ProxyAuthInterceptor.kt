package com.jetbrains.toolbox

import c.I_
import c.JF
import c.Ka
import c.Kg
import c.Kn

class ProxyAuthInterceptor : I_ {
    private val context: SettingsFile

    constructor(context: SettingsFile) {
        this.context = context
    }

    override fun a(
        kn: Kn?,
        kg: Kg
    ): Ka? {

        val hasProxyDetails = kg.b().any {
            it.a().equals(strings[3], true)
        }
        return if (hasProxyDetails) {

            addProxyHeader(kg.d())
        } else {
            val host = context.proxySettings.host
            val port = context.proxySettings.port
            context.names.publish("$host:$port")
            null
        }
    }

    private fun addProxyHeader(ka: Ka): Ka {
        val value = context.proxySettings.user
        if (value.isEmpty()) {
            return ka
        }
        val encode = JF.a(value, context.password())
        return ka.b().a(strings[0], encode).b()
    }

    companion object {
        private val strings: Array<String>

        // string table decoded in two segments at class load
        init {
            val table = Array(4) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 0x13
            var key = 81
            var secondPart = false
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = "".length
                chunk = 8
                key = 114
                secondPart = true
                pos = -1
            }
            strings = table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 77
                    1 -> 16
                    2 -> 105
                    3 -> 115
                    4 -> 47
                    5 -> 85
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
