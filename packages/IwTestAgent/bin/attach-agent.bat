@echo off
rem attach-agent.bat: loads the coverage agent (iw-instrumentation.jar) into a running JVM, the IS.
rem Called by iw.test.agent.coverage.AgentAttacher as:
rem   attach-agent.bat <java home> <pid> <jdk6 flag> <jar path>
rem The attacher main class (iw.test.instrumentation.Attach) is in the agent jar itself; a JDK
rem before 9 keeps the attach API in lib\tools.jar, put on the class path whenever it exists.
if "%~4"=="" (
	echo usage: %~nx0 ^<java home^> ^<pid^> ^<jdk6 flag^> ^<jar path^> 1>&2
	exit /b 2
)
set "IW_CP=%~4"
if exist "%~1\lib\tools.jar" set "IW_CP=%~4;%~1\lib\tools.jar"
"%~1\bin\java" -cp "%IW_CP%" iw.test.instrumentation.Attach %2 "%~4"
exit /b %ERRORLEVEL%
