package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.fail
import java.io.File
import java.io.InputStream
import java.lang.ProcessBuilder.Redirect.PIPE
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

/**
 * Runs an external process: feeds it input over stdin, passes its
 * stdout/stderr lines to the given consumers, and waits for it to finish.
 */
object ProcessRunner {
  // Encoded string table, decoded once when the object is initialized
  private val strings: Array<String> = decodeStrings()
  private val counter = AtomicLong(42)

  /** Runs [program] with [arguments] and waits for it to end; fails when it ends with an error. */
  fun execute(program: File, arguments: List<String>) = run(program, arguments, null, byteArrayOf(), emptyMap(), -1)

  fun run(
    program: File,
    arguments: List<String>,
    workDir: File?,
    input: ByteArray,
    env: Map<String, String>,
    timeoutMs: Long,
    stdoutFilter: (String) -> Unit = StringNullCheckConsumer,
    stderrFilter: (String) -> Unit = StringNullCheckConsumerB
  ) {
    Logger.debug(strings[8] + program + strings[2] + arguments.joinToString(""))

    val builder = ProcessBuilder()
    EnvironmentConfigurer.mergeEnvironment(builder, env)
    workDir?.let { builder.directory(it) }
    builder.run {
      redirectError(PIPE)
      redirectInput(PIPE)
      redirectOutput(PIPE)
      redirectErrorStream(false)
      command(program.path, *arguments.toTypedArray())
    }
    val process = try {
      builder.start()
    } catch (ex: Throwable) {
      Logger.trace(
        ex,
        strings[6] + program + strings[22] + arguments.joinToString("") + strings[27] + ex.message
      )
      fail(strings[25] + ex.message, ex)
    }
    val procName = "[" + program.name + strings[21] + counter.getAndIncrement()
    val charset = PlatformInfo2.getCharset()

    Logger.trace(strings[24] + procName + strings[9] + charset + strings[20])

    val threads = listOf(
      procName.startNamedThread(strings[17], ProcessInputWriter(process, input)),
      startPipeThread(
        charset, procName, strings[18], process, { it.inputStream },
        procName.loggingConsumer(strings[26], stdoutFilter)
      ),
      startPipeThread(
        charset, procName, strings[3], process, { it.errorStream },
        procName.loggingConsumer(strings[7], stderrFilter)
      )
    )

    val exitCode = try {
      try {
        if (timeoutMs <= 0) {
          process.waitFor()
        } else {
          if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            Logger.trace(strings[12])
          }
        }
      } catch (ex: Throwable) {
        Logger.info(ex, strings[14] + ex.message)
        if (ex is InterruptedException) Thread.currentThread().interrupt()
      }
      if (process.isAlive) {
        process.destroyForcibly().waitFor()
      }
      process.exitValue()
    } finally {
      threads.forEach { thread ->
        thread.interrupt()
      }
      threads.forEach { thread ->
        thread.join(1000L) // bounded: a descendant may hold the pipes open, and interrupt does not end a blocked read
      }
    }

    Logger.trace(strings[24] + procName + strings[10] + exitCode)

    if (exitCode != 0) {
      fail(strings[11] + exitCode)
    }
  }

  // Starts a daemon thread named "<procName>-<name>" and waits until it is running
  private fun String.startNamedThread(name: String, block: () -> Unit): Thread {
    val started = Semaphore(0)
    val worker = thread(start = true, isDaemon = true, name = "$this-$name", block = SemaphoreReleaseTask(started, block, this, name))
    try {
      started.acquire()
    } catch (ex: InterruptedException) {
      Logger.info(ex, strings[24] + this + strings[23] + ex.message)
      worker.interrupt()
      Thread.currentThread().interrupt()
    }
    return worker
  }

  // Starts a thread that reads one of the process streams and passes each line to the consumer
  private fun startPipeThread(
    charset: Charset,
    procName: String,
    name: String,
    process: Process,
    streamGetter: (Process) -> InputStream,
    consumer: (String) -> Unit
  ): Thread = procName.startNamedThread(name) {
    streamGetter(process).bufferedReader(charset).forEachLine(consumer)
  }

  // Wraps a line consumer so that every line is logged with the process and stream names
  private fun String.loggingConsumer(name: String, consumer: (String) -> Unit): (String) -> Unit = { line ->
    Logger.trace("$this $name: $line")
    consumer(line)
  }

  private fun decodeStrings(): Array<String> {
    val decoded = ArrayList<String>(28)
    decodeSegment("", 9, 80, decoded)
    decodeSegment("", 6, 55, decoded)
    return decoded.toTypedArray()
  }

  // Each entry after the first is preceded by a character holding its length
  private fun decodeSegment(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var pos = 0
    while (true) {
      out.add(decode(key, encoded.substring(pos, pos + length)))
      pos += length
      if (pos >= encoded.length) break
      length = encoded[pos].code
      pos++
    }
  }

  private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0xd).toChar()
    }
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 50
        1 -> 14
        2 -> 15
        3 -> 42
        4 -> 97
        5 -> 72
        else -> 13
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
