package org.ralnerio

import java.io.File

import fansi.{Color, Str}
import org.ralnerio.ImportMetaBuildScalaFiles.{copiedFileString, relativeLocation}
import sbt.Keys._
import sbt._

object ImportMetaBuildScalaFilesPlugin extends AutoPlugin {

  object autoImport {
    lazy val metaProjectFilesToImport: SettingKey[Seq[File]] = settingKey[Seq[File]]("Scala files to be imported from this build's meta-build into this build's generated source directory")
    lazy val importMetaProjectFiles: TaskKey[Seq[File]] = taskKey[Seq[File]]("Run the import of metaProjectFilesToImport")
  }

  import autoImport._

  def scalaSources(base: File): Seq[File] = {
    val finder: PathFinder = base ** "*.scala"
    finder.get
  }

  override lazy val projectSettings = Seq(
    metaProjectFilesToImport := scalaSources(baseDirectory.value / "project"),
    importMetaProjectFiles := {
      val rootBaseDir = (baseDirectory in LocalRootProject).value
      val toDir = sourceManaged.value
      // The returned copies are what Compile's sourceGenerators compiles.
      metaProjectFilesToImport.value.map { metaProjectFileToImport =>
        val relativeToBaseDir = relativeLocation(rootBaseDir)
        val copiedFile = ImportMetaBuildScalaFiles(rootBaseDir, toDir, metaProjectFileToImport)
        streams.value.log.info(copiedFileString(rootBaseDir.getAbsolutePath, relativeToBaseDir(metaProjectFileToImport), relativeToBaseDir(copiedFile)))
        copiedFile
      }
    },
    sourceGenerators in Compile += importMetaProjectFiles.taskValue
  )

  /**
   * Enabled automatically on every project that has JvmPlugin.
   * Requiring the other two plugins puts these settings after theirs, so this definition of
   * importMetaProjectFiles is the one that sbt keeps.
   */
  override def trigger: PluginTrigger = allRequirements

  override def requires: Plugins = MetaProjectImportPlugin && ImportMetaProjectClassesPlugin
}

object ImportMetaBuildScalaFiles {

  def copiedFileString(baseDir: String, from: String, to: String) = {
    (Str("In '") ++
      Color.Green(baseDir) ++
      Str("'. Copied '") ++
      Color.Green(from) ++
      Str("' to '") ++
      Color.Green(to) ++
      Color.White("'")).render
  }

  // Path of a file relative to the given base directory
  val relativeLocation: (File) => (File) => String = baseDirectory => file => {
    // Skips the base path plus one separator, so the file must lie under baseDirectory. With base
    // "/a/b" the index is 5, and "/a/b/c/X.scala" gives "c/X.scala".
    val index = baseDirectory.getPath.length + 1
    file.getAbsolutePath.substring(index)
  }

  def apply(fromDirectory: File, toDirectory: File, file: File): File = {
    // The path below fromDirectory is kept, so two imported files with the same name in different
    // folders land on two targets.
    val toFile = toDirectory / relativeLocation(fromDirectory)(file)
    IO.copyFile(file, toFile, preserveLastModified = true)
    toFile
  }
}
