package com.tordera.taxi.service;

parcelable UserException;
