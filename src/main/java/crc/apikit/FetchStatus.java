package crc.apikit;

/**
 * Where a fetch stands.
 */
public enum FetchStatus
{
    NEVER_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILURE
}
