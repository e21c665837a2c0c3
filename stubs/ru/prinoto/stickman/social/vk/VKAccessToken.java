/*
 * Stand-in for ru.prinoto.stickman.social.vk.VKAccessToken (the VK Android SDK, repackaged), which is not
 * served. No token is ever issued.
 */
package ru.prinoto.stickman.social.vk;

public class VKAccessToken {
}
