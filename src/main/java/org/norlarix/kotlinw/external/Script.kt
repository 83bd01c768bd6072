/*
 * Wraps the action in a generated extension function f on T and compiles that source in a fresh
 * environment. It then loads the first resulting class and returns a lambda that invokes f
 * reflectively on each receiver.
 */
package org.norlarix.kotlinw.external

import org.norlarix.kotlinw.core.Analyzer
import org.norlarix.kotlinw.core.Compiler
import org.norlarix.kotlinw.core.EnvironmentUtil

/** 创建伴生包名为 [packageName]、导入了 [import] 的脚本包的扩展类型 [T] 的扩展函数 */
inline fun <reified T : Any, R : Any> compileScript(
    action: String,
    packageName: String = "script",
    vararg import: String
): (T) -> R {
    val script =
        StringBuilder()
            .apply {
                // A blank package name emits no package line, so f lands in the default package.
                if (!packageName.isBlank()) appendLine("package $packageName")
                for (requirement in import) appendLine("import $requirement")
            }
            .apply {
                append(
                    """
                            fun ${T::class.qualifiedName}.f() = run {
                                $action
                            }
                        """
                        .trimIndent()
                )
            }
            .toString()
    val ctx = EnvironmentUtil.createEnvironment()
    val file = Analyzer.parse(script, ctx)
    val classFiles = Compiler.compile(file, ctx)
    val clazz = Compiler.loadClasses(classFiles)[0]
    val method = clazz.methods.first { it.name == "f" }
    // A top-level extension function compiles to a static method whose first parameter is the
    // receiver, so invoke gets null as its instance.
    @Suppress("UNCHECKED_CAST")
    return method.run {  { receiver: T -> invoke(null, receiver) as R } }
}
