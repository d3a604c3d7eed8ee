// Stand-ins for the obfuscated OkHttp names in `c` (okhttp3): Kb = Request.Builder, Ka = Request, J5 =
// OkHttpClient.Builder, J4 = OkHttpClient, Jk = Call, Jm = Callback, Kg = Response, Kn = Route, I_ = Authenticator,
// JF = Credentials, JO = FormBody.Builder, Kc = RequestBody, J2 = MediaType. OkHttp 4.12.0 does the work; the
// obfuscated instance members are in com/jetbrains/toolbox/OkHttpMembers.kt.
package c

import java.io.IOException
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

typealias Kb = Request.Builder

typealias Ka = Request

typealias J5 = okhttp3.OkHttpClient.Builder

typealias J4 = okhttp3.OkHttpClient

typealias Jk = Call

typealias Kg = Response

typealias Kn = Route

typealias JO = okhttp3.FormBody.Builder

typealias Kc = okhttp3.RequestBody

typealias J2 = okhttp3.MediaType

/** `Callback` under its obfuscated member names: `a(call, e)` = `onFailure`, `a(call, response)` = `onResponse`. */
interface Jm : Callback {
    fun a(call: Call, e: IOException)

    fun a(call: Call, response: Response)

    override fun onFailure(call: Call, e: IOException) = a(call, e)

    override fun onResponse(call: Call, response: Response) = a(call, response)
}

/** `Authenticator` under its obfuscated member name: `a(route, response)` = `authenticate`. */
interface I_ : Authenticator {
    fun a(route: Route?, response: Response): Request?

    override fun authenticate(route: Route?, response: Response): Request? = a(route, response)
}

/** `Credentials`. */
object JF {
    /** `basic`: the value of a Basic authorization header. */
    fun a(username: String, password: String): String = Credentials.basic(username, password)
}
