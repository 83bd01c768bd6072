/*
 * Builds an in-process Kotlin compiler environment from the running JVM's own home and classpath,
 * then turns source text into loaded classes. Callers create the environment first, parse the text
 * into a file within it, compile that file with the same environment, and load the classes from
 * the resulting in-memory class file factory.
 */
package org.norlarix.kotlinw.core

import java.io.File
import org.jetbrains.kotlin.backend.jvm.*
import org.jetbrains.kotlin.cli.common.messages.*
import org.jetbrains.kotlin.cli.jvm.compiler.*
import org.jetbrains.kotlin.cli.jvm.config.*
import org.jetbrains.kotlin.codegen.*
import org.jetbrains.kotlin.codegen.state.*
import org.jetbrains.kotlin.config.*
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.resolve.*

object EnvironmentUtil {
    fun createEnvironment(): KotlinCoreEnvironment {
        val configuration = CompilerConfiguration().apply {
            moduleName = "script"
            messageCollector = MessageCollector.NONE
            // The running JVM's home serves as the JDK, so platform classes resolve without
            // separate setup.
            jdkHome = File(System.getProperty("java.home"))
            // Compiled code can reference any class on the host process's classpath.
            addJvmClasspathRoots(
                System.getProperty("java.class.path").split(File.pathSeparator).map(::File))
        }
        return KotlinCoreEnvironment.createForProduction(
            {}, configuration, EnvironmentConfigFiles.JVM_CONFIG_FILES)
    }
}

object Analyzer {
    fun parse(code: String, ctx: KotlinCoreEnvironment): KtFile =
        KtPsiFactory(ctx.project).createPhysicalFile("script.kt", code)
            .also(AnalyzingUtils::checkForSyntacticErrors)
}

object Compiler {
    fun compile(file: KtFile, ctx: KotlinCoreEnvironment): ClassFileFactory = with(ctx) {
        val result = TopDownAnalyzerFacadeForJVM.analyzeFilesWithJavaIntegration(
            project, listOf(file), NoScopeRecordCliBindingTrace(project), configuration,
            ::createPackagePartProvider)
        // Type and resolution errors are thrown here, so code generation only ever sees a binding
        // context with no errors.
        AnalyzingUtils.throwExceptionOnErrors(result.bindingContext)
        val state = GenerationState(project, result.moduleDescriptor, configuration)
        JvmIrCodegenFactory(configuration)
            .convertAndGenerate(listOf(file), state, result.bindingContext)
        state.factory
    }

    fun loadClasses(factory: ClassFileFactory): List<Class<*>> {
        // Using this class's loader as parent means host classes resolve to the same Class
        // objects.
        val loader = GeneratedClassLoader(factory, javaClass.classLoader)
        return factory.getClassFiles().map {
            // A path such as "a/b/ScriptKt.class" becomes the binary name "a.b.ScriptKt".
            loader.loadClass(it.relativePath.removeSuffix(".class").replace('/', '.'))
        }
    }
}
