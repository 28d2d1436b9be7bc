package telletix.store.update

/**
 * The outcome of starting an install: either refused with a reason, or started for a list
 * of packages.
 */
sealed interface InstallStart {

    /** The install did not start; [why] says why. */
    data class Refused(val why: String) : InstallStart

    /** The install session started; [pkgs] lists the packages it installs. */
    data class Started(val pkgs: List<String>) : InstallStart
}
