/*
 * Stands in for the car's property manager (android.car.hardware.property.CarPropertyManager) as
 * VinReader and CarAttestation read it by reflection: getProperty(type, id, area) gives the car's
 * VIN (the vendor VIN property VinReader reads and the standard INFO_VIN), make, model, model year,
 * speed and gear (parked); an unknown id or a wrong type throws, as the real one does. Registered
 * with ShadowCar in src/test/resources/robolectric.properties.
 */
package telletix.stubs;

import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CarPropertyManager.class)
public class ShadowCarPropertyManager {
    /** The stand-in car's VIN. */
    public static final String VIN = "TLX0STAND1N000001";

    private static final Map<Integer, Object> VALUES = Map.of(
            554733617, VIN,          // vendor VIN property (0x21109031)
            286261504, VIN,          // INFO_VIN
            286261505, "Telletix",   // INFO_MAKE
            286261506, "Stand-in",   // INFO_MODEL
            289407235, 2024,         // INFO_MODEL_YEAR
            291504647, 0f,           // PERF_VEHICLE_SPEED
            289408000, 4);           // GEAR_SELECTION: GEAR_PARK

    @Implementation
    protected <E> CarPropertyValue<E> getProperty(Class<E> clazz, int propId, int areaId) {
        Object value = VALUES.get(propId);
        if (value == null) throw new IllegalArgumentException("unsupported property " + propId);
        if (!clazz.isInstance(value)) throw new IllegalArgumentException("property " + propId + " is not " + clazz);
        return new CarPropertyValue<>(propId, areaId, clazz.cast(value));
    }
}
