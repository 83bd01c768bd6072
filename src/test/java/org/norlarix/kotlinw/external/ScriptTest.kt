/*
 * Checks that compileScript turns an expression into a callable String-to-Int function and throws
 * on invalid input.
 */
package org.norlarix.kotlinw.external

import org.junit.*
import org.junit.Assert.*

class ScriptTest {
    @Test
    fun compilesActionIntoFunction() {
        // "hello" has length 5, so 5 * 2 = 10.
        assertEquals(10, compileScript<String, Int>("length * 2")("hello"))
    }

    @Test
    fun rejectsSyntaxAndTypeErrors() {
        for (action in listOf("length )", "if (length) 1 else 2"))
            assertThrows(Exception::class.java) { compileScript<String, Int>(action) }
    }
}
