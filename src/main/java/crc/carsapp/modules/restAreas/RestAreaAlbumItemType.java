/*
 * Names the kind of page a rest area gets in the album.
 */
package crc.carsapp.modules.restAreas;

public enum RestAreaAlbumItemType {
    IMAGES,
    CLOSED,
    MAP
}
