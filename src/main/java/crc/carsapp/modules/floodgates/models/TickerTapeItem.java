package crc.carsapp.modules.floodgates.models;

/**
 * Interface to be implemented on all items we expect to be able to display
 * in a ticker tape
 *
 */
public interface TickerTapeItem {
    /**
     * Used by ticker display code, so implementers should return text ready to show.
     */
    String getMessage();
    String getTitle();
}
