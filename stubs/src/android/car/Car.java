/*
 * Stands in for the car: android.car.Car, the car service that VinReader and CarAttestation reach by
 * reflection (createCar, isConnected, connect, getCarManager("property")). It is on the start's and
 * the tests' class path only (stubs/ is a test source root), never in the app.
 */
package android.car;

import android.car.hardware.property.CarPropertyManager;
import android.content.Context;
import android.content.ServiceConnection;

public final class Car {
    public static final String PROPERTY_SERVICE = "property";

    private boolean connected;

    private Car() {}

    public static Car createCar(Context context) {
        Car car = new Car();
        car.connected = true;
        return car;
    }

    public static Car createCar(Context context, ServiceConnection connection) {
        return new Car();
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }

    public Object getCarManager(String serviceName) {
        return PROPERTY_SERVICE.equals(serviceName) ? new CarPropertyManager() : null;
    }
}
