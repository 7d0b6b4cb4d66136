package kr.galrirel.player

import java.security.Permission

/** Turns System.exit into an exception for as long as it is open, so that Quit can be tested. */
@Suppress("DEPRECATION", "removal")
class ExitTrap : AutoCloseable {
    class Exit(val status: Int) : SecurityException("exit $status")

    private val previous = System.getSecurityManager()

    init {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw Exit(status)
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
        })
    }

    override fun close() = System.setSecurityManager(previous)
}
