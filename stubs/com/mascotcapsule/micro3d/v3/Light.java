package com.mascotcapsule.micro3d.v3;

/** Stand-in for the MascotCapsule Light: the renderer stand-in draws nothing, so it holds nothing. */
public class Light {
}
