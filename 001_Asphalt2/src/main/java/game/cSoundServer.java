package game;

// The type of GameCanvas.soundServer, which the game only sets to null; sounds play through
// GameCanvas.playSound.
class cSoundServer
{
}
