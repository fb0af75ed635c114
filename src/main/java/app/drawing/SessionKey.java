/*
 * Tags a non-null ProjectModel with a generation number; a null model throws.
 */
package app.drawing;

public final class SessionKey {

  public final ProjectModel model;

  public final long generation;

  public SessionKey(ProjectModel model, long generation) {
    model.getClass();
    this.model = model;
    this.generation = generation;
  }
}
