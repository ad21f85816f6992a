package ru.elnoto.sleepyowl.ui

/** Content type of a grid cell: none for items, "text" for text rows. */
internal class ItemsLambda4(
    private val items: List<Any>,
    private val classId: Byte,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return when (classId.toInt()) {
            0 -> {
                // The index is still read, so an out-of-range index throws.
                items[index]
                null
            }
            else -> {
                // Throws ClassCastException if the element is not a String.
                items[index] as String
                "text"
            }
        }
    }
}
