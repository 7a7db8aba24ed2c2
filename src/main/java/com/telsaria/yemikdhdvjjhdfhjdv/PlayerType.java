/*
 * Offers a single way of playing: streaming through the audio service.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

/**
 * How the pages' audio is played: streamed by the audio service.
 */
public enum PlayerType {
    STREAM
}
