/*
 * Copies every .scala file found under the build's project directory into the managed source
 * directory and registers the copy as a Compile source generator, so the main project compiles
 * those files too. The task gathers sources, copies them through ImportMetaProjectFiles, then logs
 * each pair by zipping sources with targets, which relies on apply returning targets in input
 * order.
 */
package org.ralnerio

import fansi.{Color, Str}
import org.ralnerio.ImportMetaProjectFiles.{apply => _, _}
import sbt.Keys._
import sbt._

import java.io.File

object MetaProjectImportPlugin extends AutoPlugin {

  def scalaSources(base: File): Seq[File] = {
    // The ** pattern searches subdirectories recursively as well.
    val finder: PathFinder = base ** "*.scala"
    finder.get
  }

  object autoImport {
    lazy val importMetaProjectFiles: TaskKey[Seq[File]] =
      taskKey[Seq[File]]("Import the files in the meta project into the main project")
  }

  import autoImport._
  override lazy val projectSettings = Seq(
    importMetaProjectFiles := {

      val sourceFiles = scalaSources(baseDirectory.value / "project")
      streams.value.log.info("Copying Meta Project Source Files into Main Project...")
      // The base directory is passed rather than project, so targets land under
      // sourceManaged/project/...
      val copiedFiles: Seq[File] = ImportMetaProjectFiles(baseDirectory.value, sourceManaged.value, sourceFiles)
      val relativeToBaseDir      = relativeLocation(baseDirectory.value)

      sourceFiles.zip(copiedFiles).foreach {
        case (sourceFile, copiedFile) =>
          streams.value.log.info(copiedFileString(relativeToBaseDir(sourceFile), relativeToBaseDir(copiedFile)))
      }
      copiedFiles
    },
    sourceGenerators in Compile += importMetaProjectFiles.taskValue
  )

  override def requires = sbt.plugins.JvmPlugin
  /**
   * Enabled automatically on every project that has JvmPlugin.
   */
  override def trigger  = allRequirements
}

object ImportMetaProjectFiles {

  def copiedFileString(from: String, to: String): String = {
    (Str("Copied '") ++ Color.Green(from) ++ Str("' to '") ++ Color.Green(to) ++ Color.White("'")).render
  }

  // Path of a file relative to the given base directory
  val relativeLocation: File => File => String = baseDirectory =>
    // The +1 drops the separator, e.g. base /a and /a/project/B.scala give project/B.scala.
    file => file.getPath.substring(baseDirectory.getPath.length + 1)

  def apply(fromDirectory: File, toDirectory: File, files: Seq[File]): Seq[File] = {
    files.map { file =>
      // Targets keep the path below fromDirectory, so two sources with the same name in different
      // subdirectories map to two targets.
      val toFile: File = toDirectory / relativeLocation(fromDirectory)(file)
      IO.copyFile(file, toFile, preserveLastModified = true)
      toFile
    }
  }
}
