package ca.alretec.widget
