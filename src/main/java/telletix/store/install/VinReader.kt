/*
 * Reads the vehicle VIN from the car property service entirely through reflection, so this code
 * loads even where android.car.Car is absent. withPropertyManager creates and connects a Car,
 * obtains the property manager, runs a block with it and disconnects. fromCar and readVhal both go through it,
 * using getProp for each read. read normalizes the raw value and caches it after the first valid
 * result.
 */
package telletix.store.install

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import telletix.store.core.Logger

/**
 * Lê o VIN por reflexão via `android.car.Car` —
 * `CarPropertyManager.getProperty(String.class, PROP, 0)`.
 *
 * A classe `Car` é achada em runtime, **sem dependência em compilação** (`Class.forName`).
 *
 * Só retorna o VIN se casar com [SHAPE]; qualquer outra coisa vira nulo.
 */
class VinReader(
    private val context: Context,
    private val log: Logger = Logger.NONE,
) {
    @Volatile
    private var cached: String? = null

    /** Lê o VIN ou null; lê uma vez e cacheia (o VIN não muda). */
    @Synchronized
    fun read(): String? {
        cached?.let { return it }
        val normalized = normalize(fromCar() ?: fromProp())
        // Only a valid VIN is cached; a null result is retried on the next call.
        if (normalized != null) cached = normalized
        return normalized
    }

    /**
     * Diagnóstico: lê algumas property IDs **exatas** direto do VHAL pelo mesmo manager que
     * achou o VIN — sem varredura —, retornando {id -> valor}; IDs que falham ficam de fora.
     * Em falha do manager, retorna vazio (o log já diz por quê).
     */
    @Synchronized
    fun readVhal(props: Map<Int, Class<*>>): Map<Int, String> =
        withPropertyManager { manager ->
            props.mapNotNull { (id, type) ->
                runCatching { getProp(manager, type, id)?.toString()?.let { id to it } }.getOrNull()
            }.toMap()
        } ?: emptyMap()

    /** `CarPropertyManager.getProperty(cls, prop, 0)` → `getValue()` do resultado. */
    private fun getProp(manager: Any, cls: Class<*>, prop: Int): Any? {
        val vtype = manager.javaClass.getMethod(
            "getProperty", Class::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        ).invoke(manager, cls, prop, 0)
        // A null result from getProperty yields null instead of calling getValue.
        return vtype?.javaClass?.getMethod("getValue")?.invoke(vtype)
    }

    /** Conecta o Car + property manager e roda [block]; null em qualquer falha. */
    private fun <T> withPropertyManager(block: (Any) -> T): T? = runCatching {
        val carCls = Class.forName("android.car.Car")
        // This return null inside the inline runCatching exits withPropertyManager directly,
        // without logging a warning.
        val car = createCar(carCls) ?: return null
        try {
            val isConnected = carCls.getMethod("isConnected")
            if (!(isConnected.invoke(car) as Boolean)) {
                runCatching { carCls.getMethod("connect").invoke(car) }
                // Polls isConnected 20 times, sleeping 100 ms each time it is still false, so the wait
                // is at most about 2 seconds; a failed connect is ignored and the lookup goes ahead
                // anyway.
                repeat(20) { if (!(isConnected.invoke(car) as Boolean)) Thread.sleep(100) }
            }
            val manager = carCls.getMethod("getCarManager", String::class.java)
                .invoke(car, "property") ?: return null

            block(manager)
        } finally {
            // Each call gets its own client, so it is disconnected once the block is done.
            runCatching { carCls.getMethod("disconnect").invoke(car) }
        }
    }.onFailure {
        // Any exception along the way, including reflection failures when the class is missing, is
        // logged by its class name only and ends as null.
        log.w("car property not read: ${it.javaClass.simpleName}")
    }.getOrNull()

    /**
     * Cria um `Car`: `createCar(Context)` direto ou, se falhar,
     * `createCar(Context, ServiceConnection)` com uma conexão vazia. A instância pode sair
     * não conectada — o chamador controla a conexão.
     */
    private fun createCar(carCls: Class<*>): Any? {
        // ① createCar(Context) direto
        runCatching { return carCls.getMethod("createCar", Context::class.java).invoke(null, context) }
        // ② se falhar: createCar(Context, ServiceConnection) com uma conexão vazia.
        val m = carCls.getMethod("createCar", Context::class.java, ServiceConnection::class.java)
        // The no-op connection only satisfies the two-argument signature; connection state is read
        // through isConnected instead.
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {}
            override fun onServiceDisconnected(name: ComponentName) {}
        }
        return m.invoke(null, context, conn)
    }

    /** VIN lido da propriedade [PROP] via `android.car.Car`. */
    private fun fromCar(): String? = withPropertyManager { manager ->
        getProp(manager, String::class.java, PROP) as? String
    }

    /** Sem outra fonte: sempre null. */
    private fun fromProp(): String? = null

    companion object {
        /** ID da property do VIN no VHAL. */
        const val PROP = 554733617

        // Exatamente 17 caracteres alfanuméricos de uma VIN (sem I, O nem Q).
        private val SHAPE = Regex("[A-HJ-NPR-Z0-9]{17}")

        /** VIN sem espaços/controles nas pontas e em maiúsculas, ou null se não casar com [SHAPE]. */
        fun normalize(raw: String?): String? {
            // Characters at or below space, including control characters, are trimmed and the rest
            // is uppercased; for example, " 1abcd23efgh456789\n" becomes "1ABCD23EFGH456789",
            // which matches, while a single O or a 16-character value returns null.
            val vin = raw?.trim { it <= ' ' }?.uppercase() ?: return null
            return vin.takeIf { it.matches(SHAPE) }
        }
    }
}
