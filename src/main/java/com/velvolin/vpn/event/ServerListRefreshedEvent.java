/*
 * Empty marker class: its type alone signals the event, with no data.
 */
package com.velvolin.vpn.event;

public class ServerListRefreshedEvent {
}
