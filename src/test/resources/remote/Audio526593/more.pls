[playlist]
NumberOfEntries=3
File1=http://localhost:8765/Audio526593/first.mp3
Title1=First Song
Length1=180
File2=http://localhost:8765/Audio526593/second.mp3
Title2=Second Song
Length2=200
File3=http://localhost:8765/Audio526593/stream
Title3=Live Radio Too
Length3=-1
Version=2
