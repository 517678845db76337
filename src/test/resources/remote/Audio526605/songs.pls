[playlist]
NumberOfEntries=2
File1=http://localhost:8765/Audio526605/day_song.mp3
Title1=Day Song
Length1=180
File2=http://localhost:8765/Audio526605/late_song.mp3
Title2=Late Song
Length2=200
Version=2
