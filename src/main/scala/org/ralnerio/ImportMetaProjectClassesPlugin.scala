/*
 * Copies each .scala file found recursively under the build's project directory into
 * sourceManaged, keeping its path relative to the base directory, so copies land under
 * sourceManaged/project/. Registering the task as a Compile source generator makes the copies
 * compile with the main code. Each copy is logged in color.
 */
package org.ralnerio

import sbt._, Keys._

object ImportMetaProjectClassesPlugin extends AutoPlugin {

  override def requires = plugins.JvmPlugin

  /**
   * Enables the plugin on every project that has JvmPlugin, with no explicit enablePlugins call.
   */
  override def trigger = allRequirements

  def scalaSources(base: File): Seq[File] = {
    val finder: PathFinder = base ** "*.scala"
    finder.get
  }

  object autoImport {
    lazy val importMetaProjectFiles =
      taskKey[Seq[File]]("Import the scala files of this build's meta build into this build's generated source directory")
  }
  import autoImport._
  override lazy val projectSettings = Seq(
    importMetaProjectFiles := {
      val sourceFiles: Seq[File] = scalaSources(baseDirectory.value / "project")
      streams.value.log.info("Copying Meta Project Source Files into Main Project...")
      val copiedFiles: Seq[File] = ImportMetaProjectClasses(
        baseDirectory.value,
        sourceManaged.value,
        sourceFiles
      )
      val relativeToBaseDir = ImportMetaProjectClasses.relativeLocation(baseDirectory.value)
      // apply maps files in input order, so zipping pairs each source with its own copy.
      sourceFiles.zip(copiedFiles).foreach {
        case (sourceFile, copiedFile) =>
          streams.value.log.info(
            ImportMetaProjectClasses.copiedFileString(relativeToBaseDir(sourceFile), relativeToBaseDir(copiedFile))
          )
      }
      copiedFiles
    },
    sourceGenerators in Compile += importMetaProjectFiles.taskValue
  )
}

object ImportMetaProjectClasses {
  def copiedFileString(from: String, to: String) : String = {
    import fansi._
    Str("Copied '") ++ Color.Green(from) ++ Str("' to '") ++ Color.Green(to) ++ Color.White("'")
  }.render
  // Path of a file relative to the given base directory
  val relativeLocation: File => File => String = baseDirectory =>
    file => {
      // Skips the base path plus one separator: base "/b" and file "/b/project/X.scala" give
      // "project/X.scala". The file must lie under base.
      val index  = baseDirectory.getPath.length + 1
      file.getPath.substring(index)
  }

  def apply(
    fromDirectory: File,
    toDirectory: File,
    files: Seq[File]
  ) : Seq[File] = {
    files.map { file =>
      // The path below fromDirectory is kept, so same-named files in different subdirectories stay apart.
      val toFile = toDirectory / relativeLocation(fromDirectory)(file)
      IO.copyFile(file, toFile, preserveLastModified = true)
      toFile
    }
  }
}
