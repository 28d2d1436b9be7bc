/*
 * Carries an InstallError as a throwable, with error.toString() as its message.
 */
package telletix.store.install

class InstallException(val error: InstallError, cause: Throwable? = null) :
    Exception(error.toString(), cause)
