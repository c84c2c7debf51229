package com.jalvolia.zoom.sdk;

/**
 * Events EventCache records. ˎ and ʽ keep the names EventCache compares them by: events sent
 * without the session id.
 */
enum AnalyticsEvent {
    STARTED,
    SUCCESS,
    FAILURE,
    CANCEL,
    CANCELLED,
    /**
     * Renaming ˎ or ʽ changes which events EventCache sends without the session id.
     */
    ˎ,
    ʽ
}
