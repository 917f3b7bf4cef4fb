/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.event.events.security;

public class LogoutEvent {
}
