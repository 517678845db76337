[playlist]
NumberOfEntries=2
File1=http://localhost:8765/Audio526601/dawn_tone.mp3
Title1=Dawn Tone
Length1=30
File2=http://localhost:8765/Audio526601/dusk_tone.mp3
Title2=Dusk Tone
Length2=30
Version=2
