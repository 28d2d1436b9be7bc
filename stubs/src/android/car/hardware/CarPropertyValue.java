/*
 * Stands in for android.car.hardware.CarPropertyValue, the value the car's property manager gives
 * (read through getValue()).
 */
package android.car.hardware;

public final class CarPropertyValue<T> {
    private final int propertyId;
    private final int areaId;
    private final T value;

    public CarPropertyValue(int propertyId, int areaId, T value) {
        this.propertyId = propertyId;
        this.areaId = areaId;
        this.value = value;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getAreaId() {
        return areaId;
    }

    public T getValue() {
        return value;
    }
}
