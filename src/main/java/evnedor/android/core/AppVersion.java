/*
 * Enumerates four build targets, each fixing an HTTPS host list for EvneDor skins, another for
 * ClipCampus skins, and one WebSocket address. Callers choose a constant, then pass the active
 * skin to getWebServer and read the socket endpoint from getWsServer.
 */
package evnedor.android.core;

import evnedor.commons.core.enums.Skin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum AppVersion
{
	DEBUG(Collections.singletonList("https://dev.northgate.example:7430/acesso/"),
			Collections.singletonList("https://dev.southgate.example:7430/acesso/"),
			"wss://dev.northgate.example:7443/northgate"),

	/**
	 * Only PRODUCTION has several hosts per list; the others have one, so callers must handle
	 * lists of any size.
	 */
	PRODUCTION(Arrays.asList("https://acesso.northgate.example/acesso/",
			"https://acesso2.northgate.example/acesso/",
			"https://acesso3.northgate.example/acesso/"),
			Arrays.asList("https://acesso.southgate.example/acesso/",
					"https://acesso2.southgate.example/acesso/",
					"https://acesso3.southgate.example/acesso/"),
			"wss://srv3.northgate.example:443/northgate"),

	BETA(Collections.singletonList("https://betamobile.northgate.example/"),
			Collections.singletonList("https://betamobile.southgate.example/"),
			"wss://beta.northgate.example:8443/northgate"),
	
	RELEASE_CANDIDATE(Collections.singletonList("https://rcmobile.northgate.example/"),
			Collections.singletonList("https://rcmobile.southgate.example/"),
			"wss://rc.northgate.example:9443/northgate");

	/**
	 * Both lists are read-only: singletonList rejects every change and Arrays.asList rejects adds
	 * and removes.
	 */
	private final List<String> webServerEvneDor;
	private final List<String> webServerClipCampus;
	private final String wsServer;
	
	AppVersion(final List<String> webServerEvneDor,
			final List<String> webServerClipCampus,
			final String wsServer)
	{
		this.webServerEvneDor = webServerEvneDor;
		this.webServerClipCampus = webServerClipCampus;
		this.wsServer = wsServer;
	}
	
	/**
	 * Any skin that is not EvneDor gets the ClipCampus hosts; a null skin throws.
	 */
	public List<String> getWebServer(final Skin skin)
	{
		return skin.isEvneDor() ? webServerEvneDor : webServerClipCampus;
	}
	
	public String getWsServer()
	{
		return wsServer;
	}
}
