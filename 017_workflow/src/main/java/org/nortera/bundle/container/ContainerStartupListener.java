package org.nortera.bundle.container;

/**
 * A class of the installation that runs when a container starts (named in the settings, for the
 * web server WebContainerStartupListenerImpl). It is made through its public no-argument
 * constructor in the container's shared service class loader, which is the context class loader
 * while onStartup runs.
 */
public interface ContainerStartupListener
{
    void onStartup() throws Exception;
}
