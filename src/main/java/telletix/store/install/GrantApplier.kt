/*
 * Turns a package name and a list of grants into permission changes on the device, collecting
 * failures instead of stopping. apply looks the package up once for its uid and requested
 * permissions, hands the grants to GrantPlan to split into steps and skipped runtime permissions,
 * then runs each step through applyOne. applyOne dispatches on the action type to one of three
 * reflective helpers. Any exception or linkage error from a step is unwrapped into a GrantWarning
 * by warning, so the later steps still run.
 */
package telletix.store.install

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Process
import android.os.UserHandle
import java.lang.reflect.InvocationTargetException
import telletix.store.catalog.Grant
import telletix.store.catalog.GrantAction
import telletix.store.core.Logger

/**
 * Applies a [Grant] plan through hidden framework APIs reached over
 * reflection: app-op modes, runtime permissions and the device-idle
 * whitelist. A failing call is surfaced as a [GrantWarning]; it never
 * aborts the whole apply.
 */
class GrantApplier(
    private val context: Context,
    private val log: Logger,
) {
    /**
     * Apply [grants]'s plan for [pkg]. Returns a list of warnings for each
     * grant it could not apply; an empty list means every applicable grant
     * was applied. A `RuntimePermission` not among [pkg]'s requested
     * permissions is skipped up-front ([GrantPlan]) rather than attempted,
     * so it is logged, not returned as a [GrantWarning].
     */
    fun apply(pkg: String, grants: List<Grant>): List<GrantWarning> {
        // An empty list returns before any package lookup, so no warning is produced even when the
        // package is missing.
        if (grants.isEmpty()) return emptyList()

        val pm = context.packageManager
        val pkgInfo = try {
            pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package yields one warning per grant, each with action "package", because
            // no step can run without the uid.
            return grants.map { GrantWarning(it, "package", "not installed") }
        }
        val uid = pkgInfo.applicationInfo?.uid
            ?: return grants.map { GrantWarning(it, "package", "no uid") }
        // A null requested-permissions array becomes an empty set, so every runtime-permission
        // action is planned as not requested.
        val requestedPermissions = pkgInfo.requestedPermissions?.toSet() ?: emptySet()

        val result = GrantPlan.plan(grants, requestedPermissions)
        for (skipped in result.notRequested) {
            log.i("$pkg: ${skipped.action.describe()} not requested by the app; skipped")
        }

        val warnings = mutableListOf<GrantWarning>()
        for (step in result.steps) {
            val what = step.action.describe()
            try {
                applyOne(pm, pkg, uid, step.action)
                log.i("$pkg: granted ${step.grant.key} ($what)")
            } catch (t: Exception) {
                warnings += warning(pkg, step, what, t)
            } catch (t: LinkageError) {
                warnings += warning(pkg, step, what, t)
            }
        }
        return warnings
    }

    private fun warning(pkg: String, step: PlannedGrant, what: String, t: Throwable): GrantWarning {
        // Reflective invoke wraps the real failure in InvocationTargetException, so the target is
        // reported instead; if there is no target, the wrapper itself is used.
        val cause = if (t is InvocationTargetException) t.targetException ?: t else t
        log.w("$pkg: grant ${step.grant.key} ($what) failed", cause)
        return GrantWarning(
            step.grant,
            what,
            "${cause.javaClass.simpleName}: ${cause.message ?: ""}".trimEnd(' ', ':'),
        )
    }

    private fun applyOne(pm: PackageManager, pkg: String, uid: Int, action: GrantAction) {
        when (action) {
            is GrantAction.AppOp -> setAppOpAllowed(action.opField, uid, pkg)
            is GrantAction.RuntimePermission -> grantRuntimePermission(pm, pkg, action.permission)
            is GrantAction.DeviceIdleWhitelist -> addDeviceIdleWhitelist(pkg)
        }
    }

    /**
     * Sets the app op named by [opField] to `MODE_ALLOWED` (0) via the
     * hidden `AppOpsManager.setMode`.
     */
    private fun setAppOpAllowed(opField: String, uid: Int, pkg: String) {
        // The op number is read from the static int field of AppOpsManager whose name is opField;
        // an unknown name throws NoSuchFieldException and becomes a warning.
        val opNum = AppOpsManager::class.java.getField(opField).getInt(null)
        val appOps = context.getSystemService(AppOpsManager::class.java)
            ?: error("AppOpsManager unavailable")
        AppOpsManager::class.java
            .getMethod(
                "setMode",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
            )
            .invoke(appOps, opNum, uid, pkg, AppOpsManager.MODE_ALLOWED)
    }

    /**
     * Grants [permission] to [pkg] via the hidden
     * `PackageManager.grantRuntimePermission`.
     */
    private fun grantRuntimePermission(pm: PackageManager, pkg: String, permission: String) {
        PackageManager::class.java
            .getMethod(
                "grantRuntimePermission",
                String::class.java,
                String::class.java,
                UserHandle::class.java,
            )
            .invoke(pm, pkg, permission, Process.myUserHandle())
    }

    /**
     * Adds [pkg] to the power-save whitelist via the `deviceidle`
     * binder service and the hidden `IDeviceIdleController` AIDL interface.
     */
    private fun addDeviceIdleWhitelist(pkg: String) {
        val serviceManager = Class.forName("android.os.ServiceManager")
        // A null or non-IBinder result from getService falls through the safe cast to error, so a
        // missing service surfaces as IllegalStateException.
        val binder = serviceManager.getMethod("getService", String::class.java)
            .invoke(null, "deviceidle") as? IBinder
            ?: error("deviceidle service not found")

        val stub = Class.forName("android.os.IDeviceIdleController\$Stub")
        // asInterface wraps the raw binder in a proxy; the call on the next lines goes through the
        // interface class, not the stub.
        val controller = stub.getMethod("asInterface", IBinder::class.java).invoke(null, binder)
        val iface = Class.forName("android.os.IDeviceIdleController")
        iface.getMethod("addPowerSaveWhitelistApp", String::class.java).invoke(controller, pkg)
    }
}
