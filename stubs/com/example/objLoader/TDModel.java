package com.example.objLoader;

/**
 * Stand-in for the model class of an outside OBJ loader that no package registry serves. Only its
 * type is used (IWallpaper.getModelTest), so it has no members.
 */
public class TDModel {
}
