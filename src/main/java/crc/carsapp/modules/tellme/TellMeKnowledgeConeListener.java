package crc.carsapp.modules.tellme;

import crc.eventreportskit.models.KnowledgeConeSector;

/**
 * TellMeKnowledgeConeListener can be registered to listen to updates from the TellMeService
 * on the location and travel direction of the user.
 *
 */
public interface TellMeKnowledgeConeListener {
    /**
     * Called with the sector built from the user's current position and heading.
     */
    public void knowledgeConeChanged(KnowledgeConeSector sector);
}
