/*
 * Checks three import helpers against the same rules by wrapping each in a Helper value and
 * running every test over the list. Each assertion passes helper.name as its message, so a failure
 * says which helper broke the rule.
 */
package org.ralnerio

import java.io.File

import fansi.Color
import org.junit.Assert._
import org.junit.Test
import sbt.io.IO
import sbt.io.syntax._

/** The rules that the three helper objects share, checked on each of them. */
class ImportRulesTest {

  /**
   * Gives the three helpers one shape: relativeLocation takes the base and then the file, copy
   * takes the source base, the target and the files, and copiedFileString takes the two paths.
   */
  case class Helper(
    name: String,
    relativeLocation: File => File => String,
    copy: (File, File, Seq[File]) => Seq[File],
    copiedFileString: (String, String) => String
  )

  /**
   * ImportMetaBuildScalaFiles copies one file per call, so it is mapped over the files. Its
   * copiedFileString also takes a base, fixed to "/root" here, which the green-paths test strips
   * back out as "In '/root'. ".
   */
  val helpers = Seq(
    Helper("ImportMetaBuildScalaFiles", ImportMetaBuildScalaFiles.relativeLocation,
      (from, to, files) => files.map(ImportMetaBuildScalaFiles(from, to, _)), ImportMetaBuildScalaFiles.copiedFileString("/root", _, _)),
    Helper("ImportMetaProjectClasses", ImportMetaProjectClasses.relativeLocation,
      ImportMetaProjectClasses(_, _, _), ImportMetaProjectClasses.copiedFileString),
    Helper("ImportMetaProjectFiles", ImportMetaProjectFiles.relativeLocation,
      ImportMetaProjectFiles(_, _, _), ImportMetaProjectFiles.copiedFileString)
  )

  @Test def relativeLocationIsThePathBelowTheBase(): Unit = helpers.foreach { helper =>
    val base = new File("/a/b")
    assertEquals(helper.name, "project/sub/X.scala", helper.relativeLocation(base)(base / "project" / "sub" / "X.scala"))
  }

  @Test def copiesKeepTheirPathBelowTheBaseSoSameNamedFilesStayApart(): Unit = helpers.foreach { helper =>
    IO.withTemporaryDirectory { base =>
      // Both files are named A.scala but sit in different folders, and each holds its own path as
      // content, so a swapped or overwritten copy fails the read-back check.
      val sources = Seq(base / "project" / "A.scala", base / "project" / "sub" / "A.scala")
      sources.foreach(file => IO.write(file, file.getPath))
      val target = base / "target"
      val copies = helper.copy(base, target, sources)
      assertEquals(helper.name, Seq(target / "project" / "A.scala", target / "project" / "sub" / "A.scala"), copies)
      sources.zip(copies).foreach { case (source, copy) => assertEquals(helper.name, source.getPath, IO.read(copy)) }
    }
  }

  @Test def copiedFileStringShowsBothPathsInGreen(): Unit = helpers.foreach { helper =>
    val line = helper.copiedFileString("project/A.scala", "target/A.scala")
    // Each path must directly follow the green escape code, not just appear somewhere in the line.
    Seq("project/A.scala", "target/A.scala").foreach(path => assertTrue(helper.name + ": " + line, line.contains(Color.Green.escape + path)))
    // plainText drops the colour codes, and removing the base prefix lets all three helpers be
    // held to the same sentence.
    assertEquals(helper.name, "Copied 'project/A.scala' to 'target/A.scala'", fansi.Str(line).plainText.replace("In '/root'. ", ""))
  }
}
