/*
 * Stands in for the car: android.car.Car as VinReader and CarAttestation reach it by reflection
 * (createCar, isConnected, connect, getCarManager("property"), disconnect). Robolectric's android-all carries
 * the real Car, which finds no car service here (createCar gives null); this shadow, registered in
 * src/test/resources/robolectric.properties and so on the start's and the tests' class path only,
 * gives a Car whose "property" manager is the car's property manager (ShadowCarPropertyManager).
 */
package telletix.stubs;

import android.car.Car;
import android.car.hardware.property.CarPropertyManager;
import android.content.Context;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Car.class)
public class ShadowCar {
    private boolean connected;

    /** A connected car, as the one-argument createCar waits for the connection. */
    @Implementation
    protected static Car createCar(Context context) {
        Car car = Shadow.newInstanceOf(Car.class);
        ((ShadowCar) Shadow.extract(car)).connected = true;
        return car;
    }

    /** A car that connects on connect(). */
    @Implementation
    protected static Car createCar(Context context, ServiceConnection connection) {
        return Shadow.newInstanceOf(Car.class);
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void connect() {
        connected = true;
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected Object getCarManager(String serviceName) {
        return connected && Car.PROPERTY_SERVICE.equals(serviceName)
                ? Shadow.newInstanceOf(CarPropertyManager.class) : null;
    }
}
