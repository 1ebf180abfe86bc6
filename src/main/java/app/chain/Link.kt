/*
 * Declares a prioritized, named link that builds a LinkInstance from a list of links and may throw
 * reflection exceptions.
 */
package app.chain

import instance.LinkInstance
import java.lang.reflect.InvocationTargetException

interface Link {
    val priority: Int
    val name: String

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun create(links: List<Link>): LinkInstance
}
