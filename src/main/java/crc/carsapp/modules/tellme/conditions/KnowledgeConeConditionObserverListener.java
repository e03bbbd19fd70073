/*
 * Callback that an observer makes once its speed timer completes.
 */
package crc.carsapp.modules.tellme.conditions;

public interface KnowledgeConeConditionObserverListener {
    void onKnowledgeConeObserverConditionsTriggered(KnowledgeConeConditionObserver observer);
}
