package com.dorlerio.gameservice;

parcelable Game;
