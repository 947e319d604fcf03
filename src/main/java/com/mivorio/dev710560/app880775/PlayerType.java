package com.mivorio.dev710560.app880775;

/** How the audio screens play: streamed through AudioService (the PLAYER_TYPE extra 0). */
public enum PlayerType {
	STREAM
}
