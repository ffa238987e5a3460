/*
 * Kinds of message row: info, or image and text, mine or others'.
 */
package com.lanvadex.v2.view.conversation;

enum MessageType
{
    INFO, MY_IMAGE, OTHERS_IMAGE, MY_TEXT, OTHERS_TEXT;
}
