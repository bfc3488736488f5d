package it.syvelio.android.veer.model.dependency;

/**
 * Base class for actions that depend on a target being selected or already existing.
 */
public abstract class TargetDependency extends Dependency {
}
