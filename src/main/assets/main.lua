-- The app that the player ships: a background that fills the screen, one line of text,
-- and an event handler that prints every event it gets.
local background = paint.fill(0x203060)
local font = paint.font("sans", 0xFFFFFF, 24, paint.BOLD)
local line = font:text("Hello from main.lua", 16, 48)
paint.setroot(paint.list(background, line))

event.sethandler(function(e)
  local fields = {}
  for k, v in pairs(e) do fields[#fields + 1] = tostring(k) .. "=" .. tostring(v) end
  table.sort(fields)
  print("event", table.concat(fields, " "))
end)

print("main.lua started")
