/*
 * Lists the two particle shapes, sphere and cube.
 */
package net.norvolio.improvedhoppers.model;

public enum ParticleStyle {
    SPHERE,
    CUBE
}
