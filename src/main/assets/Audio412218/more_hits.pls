[playlist]
File1=track_2.wav
Title1=Song Two
Length1=1
NumberOfEntries=1
Version=2
