package app.drawing;

/**
 * Pairs a model with a load generation. model must be non-null, and getClass() throws otherwise.
 */
public final class SessionKey {

  public final UpdateUi model;

  public final long generation;

  public SessionKey(UpdateUi model, long generation) {
    model.getClass();
    this.model = model;
    this.generation = generation;
  }
}
