/*
 * Tests the plugin end to end: it writes a throwaway sbt build whose main program uses objects
 * defined only in the meta-build, runs it with the launcher jar named by the sbtLauncher property,
 * and checks the printed result, the files left under src_managed and the plugin's log lines.
 * runSbt fails the test when sbt exits non-zero and puts sbt's whole output in the failure
 * message.
 */
package org.ralnerio

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import sbt.io.IO
import sbt.io.syntax._

import scala.io.Source

/** Runs the packaged plugin in a real sbt build, started through sbt's launcher. */
class SbtBuildIT {

  /** Writes an sbt build with project/Shared.scala, project/sub/Other.scala, the given build.sbt and main object,
   * runs `sbt run` in it and returns the build's folder and sbt's output. */
  def runSbt(buildSbt: String, main: String): (File, String) = {
    // Symbolic links are resolved so that dir has the form the listed-files test searches for in
    // the output as "In '$dir'".
    val dir = Files.createTempDirectory("sbt-build").toRealPath().toFile
    IO.write(dir / "project" / "build.properties", "sbt.version=1.10.7\n")
    // The meta-build gets the plugin from the jar named by the pluginJar property, plus fansi.
    IO.write(dir / "project" / "plugins.sbt",
      s"""Compile / unmanagedJars += Attributed.blank(file("${System.getProperty("pluginJar")}"))
         |libraryDependencies += "com.lihaoyi" %% "fansi" % "0.4.0"
         |""".stripMargin)
    IO.write(dir / "project" / "Shared.scala", """object Shared { val greeting = "hello" }""")
    // Other lives in package sub inside a subfolder, which checks that nested meta-build files
    // keep their folder when copied.
    IO.write(dir / "project" / "sub" / "Other.scala", """package sub; object Other { val name = "meta-build" }""")
    IO.write(dir / "build.sbt", buildSbt)
    IO.write(dir / "src" / "main" / "scala" / "Main.scala", s"object Main extends App { println($main) }")
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // sbt.log.noformat turns off sbt's log formatting, so the plain-text contains checks can
    // match.
    val process = new ProcessBuilder(java, "-Dsbt.log.noformat=true", "-jar", System.getProperty("sbtLauncher"), "run")
      .directory(dir).redirectErrorStream(true).start()
    // Closing stdin gives sbt end of input instead of leaving it waiting on the console.
    process.getOutputStream.close()
    // All output is read before waitFor, so a full pipe cannot stall sbt.
    val output = Source.fromInputStream(process.getInputStream).mkString
    assertEquals(output, 0, process.waitFor())
    (dir, output)
  }

  def copies(dir: File): Set[String] = {
    val managed = dir / "target" / "scala-2.12" / "src_managed"
    // IO.relativize yields None for paths outside managed; toList drops those.
    managed.allPaths.get.filter(_.isFile).flatMap(IO.relativize(managed, _).toList).toSet
  }

  @Test def everyMetaBuildScalaFileIsCompiledWithTheMainSources(): Unit = {
    // An empty build.sbt keeps default settings; Main compiles only if both meta-build files were
    // imported.
    val (dir, output) = runSbt("", """Shared.greeting + " from " + sub.Other.name""")
    assertTrue(output, output.contains("hello from meta-build"))
    assertEquals(Set("project/Shared.scala", "project/sub/Other.scala"), copies(dir))
    assertTrue(output, output.contains("Copied 'project/sub/Other.scala' to 'target/scala-2.12/src_managed/project/sub/Other.scala'"))
  }

  @Test def onlyTheListedMetaBuildFilesAreImported(): Unit = {
    val (dir, output) = runSbt("""metaProjectFilesToImport := Seq(baseDirectory.value / "project" / "Shared.scala")""", "Shared.greeting")
    assertTrue(output, output.contains("hello"))
    assertEquals(Set("project/Shared.scala"), copies(dir))
    // With only Shared.scala listed, nothing from project/sub may reach the compiled classes.
    assertFalse((dir / "target" / "scala-2.12" / "classes" / "sub").exists)
    assertTrue(output, output.contains(s"In '$dir'. Copied 'project/Shared.scala' to 'target/scala-2.12/src_managed/project/Shared.scala'"))
  }
}
