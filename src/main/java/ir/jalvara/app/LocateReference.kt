package ir.jalvara.app

/**
 * Bound reference to [MainActivity.locate].
 */
internal class LocateReference(private val activity: MainActivity) : (suspend () -> List<Double>?) {
    /**
     * Calls locate on every invocation; a null result passes through unchanged.
     */
    override suspend operator fun invoke(): List<Double>? = activity.locate()
}
