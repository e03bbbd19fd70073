/*
 * Kinds of approaching stop. MULTIPLE covers a group that holds more than one rest area.
 */
package crc.carsapp.modules.tellme.restareas;

public enum ApproachingRestAreaType {
    REST_AREA, PARKING_LOT, PRIVATE_REST_AREA, MULTIPLE,
}
