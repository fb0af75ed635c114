package app.drawing;

/**
 * Owner of a run of loads in LoadSequencer. Keys and states are compared by this identity only.
 */
public final class ProjectModel {
}
