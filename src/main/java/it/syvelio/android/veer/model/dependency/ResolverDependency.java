package it.syvelio.android.veer.model.dependency;

/**
 * Base class for actions that depend on the action resolving packages.
 */
public abstract class ResolverDependency extends Dependency {
}
