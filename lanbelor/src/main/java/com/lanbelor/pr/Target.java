package com.lanbelor.pr;

/**
 * The target that a retrieval by target would match policies against. Retrieval by target is not
 * yet implemented (see PolicySelectorByTarget), so a target carries nothing yet.
 */
public class Target {
}
