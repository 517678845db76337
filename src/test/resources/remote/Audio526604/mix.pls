[playlist]
NumberOfEntries=2
File1=http://localhost:8765/Audio526604/mix1.wav
Title1=First Mix Tune
Length1=30
File2=http://localhost:8765/Audio526604/mix2.wav
Title2=Second Mix Tune
Length2=30
Version=2
